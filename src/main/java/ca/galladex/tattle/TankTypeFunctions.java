package ca.galladex.tattle;

/**
 * Tank volumes for the tank types a device can be set to. Sizes are in centimetres, volumes in
 * litres rounded to two decimals.
 */
public class TankTypeFunctions {

    /**
     * The last row of an Enviro depth chart: row 0 is empty and this row is full.
     */
    public static final int CHART_ROWS = 317;

    /**
     * Litres in a horizontal cylinder of the given height (its diameter) and length, filled to
     * levelPercent of its height.
     */
    public static double getHorizontalCylinderTankCapacity(int height, double length, double levelPercent) {
        double radius = height / 2.0;
        double depth = height * levelPercent / 100.0;
        double area = radius * radius * Math.acos((radius - depth) / radius)
                - (radius - depth) * Math.sqrt(2 * radius * depth - depth * depth);
        return Math.round(area * length / 1000.0 * 100.0) / 100.0;
    }

    /**
     * Litres at row column of the depth chart of an Enviro tank type; an unknown type gives 0.
     * Each chart is that tank's horizontal cylinder read in CHART_ROWS even steps of depth.
     */
    public static double getData(String tankType, int column) {
        int height;
        double length;
        switch (tankType) {
            case "EnviroTankGasHorizontal":
                height = 122;
                length = 244;
                break;
            case "EnviroTankDyedHorizontal":
                height = 152;
                length = 305;
                break;
            case "EnviroTankClearDieselHorizontal":
                height = 183;
                length = 366;
                break;
            default:
                return 0;
        }
        int row = Math.max(0, Math.min(CHART_ROWS, column));
        return getHorizontalCylinderTankCapacity(height, length, row * 100.0 / CHART_ROWS);
    }

}
