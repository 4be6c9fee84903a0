package com.lannefen.haemonitor.server;

import android.content.Context;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.datamodel.UserInfoEntity;

import java.util.HashMap;

/**
 *
 * This class will contain service that is connect to iDology and verify patient
 * identity, ask initial question and send answers to server.
 *
 *
 */
public class IDologyService {

    private Context ctx;

    public IDologyService(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * This method will verify patient identity
     *
     * @param ssnLast4
     * the last 4 digits of the patient's SSN.
     *
     * @return a map representing the server response
     *
     */
    public HashMap<Object, Object> verifyIdentity(String ssnLast4) {
        UserInfoEntity userInfo = EntityStorage.getInstance(ctx).getUserInfoEntity();

        RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
        return restClientFacade.verifyIdentity(ssnLast4, userInfo);
    }

    /**
     * This method will send initial answers
     *
     * @param answers
     * pairs of key-value which represent the index of the question and the
     * answer.
     *
     * @param idNumber
     * The identifier used for the verification.
     *
     * @return a map representing the server response
     */
    public HashMap<Object, Object> sendInitialAnswers(HashMap<String, String> answers, String idNumber) {
        RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
        return restClientFacade.sendInitialAnswers(answers, idNumber);
    }

    /**
     * This method will call the mdr_match service for the current user.
     *
     * @param ssnLast4
     * the last 4 digits of the patient's SSN.
     *
     * @return a map representing the server response
     */
    public HashMap<Object, Object> checkMdrMatch(String ssnLast4) {
        UserInfoEntity userInfo = EntityStorage.getInstance(ctx).getUserInfoEntity();
        RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
        return restClientFacade.checkMdrMatch(userInfo, ssnLast4);
    }

    /**
     * This method will get challenge questions.
     *
     * @param idNumber
     * The identifier used for the verification.
     *
     * @return a map representing the server response
     */
    public HashMap<Object, Object> getChallengeQuestions(String idNumber) {
        RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
        return restClientFacade.getChallengeQuestions(idNumber);
    }

    /**
     * This method will send challenge answers to complete user verification.
     *
     * @param answers
     * pairs of key-value which represent the index of the question and the
     * answer.
     *
     * @param idNumber
     * The identifier used for the verification.
     *
     * @return a map representing the server response
     */
    public HashMap<Object, Object> sendChallengeAnswers(HashMap<String, String> answers, String idNumber) {
        RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
        return restClientFacade.sendChallengeAnswers(answers, idNumber);
    }

}
