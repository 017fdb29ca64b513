/*
 * Checks the tank volume helpers against closed-form values: the horizontal cylinder formula at
 * empty, half, full and a quarter of its height, and the built-in charts of three named tank types
 * from empty to full.
 */
package ca.galladex.tattle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TankTypeFunctionsTest {

    @Test
    public void horizontalCylinderHoldsItsSegmentOfLiquid() {
        // Diameter 150 gives radius 75, so with length 300 and division by 1000 this is about
        // 5301.44; at a quarter of the height the segment angle is 2π/3, and (2π/3 − sin 2π/3) /
        // 2π ≈ 0.1955 of full.
        double full = Math.PI * 75 * 75 * 300 / 1000;
        assertEquals(0, TankTypeFunctions.getHorizontalCylinderTankCapacity(150, 300, 0), 0);
        assertEquals(full / 2, TankTypeFunctions.getHorizontalCylinderTankCapacity(150, 300, 50), 0.01);
        assertEquals(full, TankTypeFunctions.getHorizontalCylinderTankCapacity(150, 300, 100), 0.01);
        // A quarter of the height holds less than a quarter of the volume.
        assertEquals(0.1955 * full, TankTypeFunctions.getHorizontalCylinderTankCapacity(150, 300, 25), 0.001 * full);
    }

    @Test
    public void enviroChartsRunFromEmptyToFullAndUnknownTypesHoldNothing() {
        for (String type : new String[]{"EnviroTankGasHorizontal", "EnviroTankDyedHorizontal", "EnviroTankClearDieselHorizontal"}) {
            assertEquals(0, TankTypeFunctions.getData(type, 0), 0);
            // This test takes 317 as the full reading; 317 / 2 is integer division, giving 158, so
            // the midpoint check allows 1% of full.
            double full = TankTypeFunctions.getData(type, 317);
            assertEquals(full / 2, TankTypeFunctions.getData(type, 317 / 2), full / 100);
        }
        assertEquals(Math.PI * 61 * 61 * 244 / 1000, TankTypeFunctions.getData("EnviroTankGasHorizontal", 317), 0.01);
        // A type with no chart gives 0 rather than failing.
        assertEquals(0, TankTypeFunctions.getData("regularTank", 317), 0);
    }
}
