package ca.galladex.tattle;

import ca.galladex.tattle.model.Device;
import ca.galladex.tattle.model.Point;
import ca.galladex.tattle.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The tracking server's REST API, beside the /api/socket that MainApplication opens. The session
 * call sets the cookie that every later call and the socket send.
 */
public interface WebService {

    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(@Field("name") String name, @Field("password") String password);

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    @GET("/api/points")
    Call<List<Point>> getPoints();

    @PUT("/api/devices/{id}")
    Call<Device> updateDevice(@Path("id") long id, @Body Device device);

}
