package me.calrolix.mobile.sdk.networking;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Communication with snaptx API, used for creating bank account tokens.
 */
interface SnapTX {
  /**
   * Create a bank account token.
   *
   * @param accountType Type of the account, i.e. "checking" or "savings"
   * @param publicKey public key sent with the request.
   * @param name of the owner of the bank account.
   * @param routingNumber Bank Routing number.
   * @param accountNumber the bank account number.
   * @return a bank account token.
   */
  @FormUrlEncoded
  @POST("bank_accounts")
  Call<Api.BankAccountToken> createBankAccount(
      @Field("bank_account[account_type]") String accountType,
      @Field("bank_account[public_key]") String publicKey,
      @Field("bank_account[name]") String name,
      @Field("bank_account[routing_number]") String routingNumber,
      @Field("bank_account[account_number]") String accountNumber);
}
