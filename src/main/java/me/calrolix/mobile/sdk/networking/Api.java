/*
 * Retrofit service interface for the claim and photo endpoints; each method returns a Call that
 * the caller runs. The form-encoded calls send their values as form fields, including the access
 * token under the field name held in TOKEN. createUserLog sends its argument as the request body
 * instead.
 */
package me.calrolix.mobile.sdk.networking;

import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.model.UserLog;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface Api {

  /**
   * The claimId argument fills the estimate_id path segment. The estimate fields are sent in the
   * bracketed form-field style.
   */
  @FormUrlEncoded
  @PUT("estimates/{estimate_id}")
  Call<Void> takePayoutCheck(
          @Path("estimate_id") long claimId,
          @Field(TOKEN) String token,
          @Field("estimate[status]") String status,
          @Field("estimate[payout_type]") String payoutType,
          @Field("estimate[address1]") String address1,
          @Field("estimate[city]") String city,
          @Field("estimate[state]") String state,
          @Field("estimate[zip_code]") String zipCode) ;

  @FormUrlEncoded
  @POST("estimates/{estimate_id}/payment_profile")
  Call<Void> takePayoutDeposit(
          @Path("estimate_id") long claimId,
          @Field(TOKEN) String token,
          @Field("ach_vendor") String achVendor,
          @Field("bank_account_token") String bankAccountToken) ;

  /**
   * The response body is converted into the Photo that the server returns.
   */
  @FormUrlEncoded
  @POST("claims/{claim_id}/photos")
  Call<Photo> createNewPhoto(
          @Path("claim_id") long claimId,
          @Field(TOKEN) String token,
          @Field("set_id") int photoSetId,
          @Field("overlay_id") int overlayId);

  @FormUrlEncoded
  @PUT("photos/{photo_id}")
  Call<Void> updatePhotoUploadStatus(
          @Path("photo_id") int photoId,
          @Field(TOKEN) String token,
          @Field("photo_upload") String status
          );

  @POST("user_logs")
  Call<Void> createUserLog (
          @Body UserLog userLog
  );

  class BankAccountToken{
    String account_token;
  }

  /**
   * This is a form-field name, so every form-encoded method sends its token under this key.
   */
  final public String TOKEN = "access_token";

}
