/*
 * Declares the two user endpoints as Retrofit methods. One is a GET that sends the phone as a
 * query parameter. The other is a form-encoded POST of phone and code that returns a User wrapped
 * in Result.
 */
package com.galsavan.superrecord.api;

import com.galsavan.superrecord.bean.Result;
import com.galsavan.superrecord.bean.User;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface UserApi {

    //验证码
    @GET("v1/user/code")
    Observable<Result<Void>> requestCode(@Query("phone") String phone);

    //注册登录
    @POST("v1/user/login")
    @FormUrlEncoded
    Observable<Result<User>> login(@Field("phone") String phone,
                               @Field("code") String code);
}
