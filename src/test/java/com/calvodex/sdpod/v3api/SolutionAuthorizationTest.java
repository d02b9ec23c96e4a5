/*
 * Checks the solution permission rules that sit on top of the per-job checks: image keys tied to
 * the caller, approval status given in input, dates and user groups on update, and requester
 * ratings. Most tests drive the API through SolutionsApiTest's static helpers and user ids. The
 * first test calls SolutionHandler.isAuthorized directly with an APIRequest it builds itself.
 * Settings and the thread's user are restored in finally, because the database and the thread are
 * shared with other tests.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.SolutionsApiTest.ADMIN;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.REQUESTER;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.TECH;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.call;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.code;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.create;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.ok;
import static com.calvodex.sdpod.v3api.SolutionsApiTest.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.SolutionHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * SolutionHandler.isAuthorized's rules beyond the jobs' own refusals.
 */
public class SolutionAuthorizationTest
{
    /**
     * Seals text the way SDPAPIUtil.decrypt reads it: a fresh random 12-byte IV, AES-GCM with a
     * 128-bit tag under the API_KEY_SECRET key, the IV placed in front of the ciphertext, all in
     * URL-safe base64. A new IV is needed on every call because GCM must not reuse an IV under one
     * key.
     */
    static String token(String plain) throws Exception
    {
        byte[] key = Base64.getDecoder().decode(GlobalConfigUtil.getInstance().getGlobalConfigValue("API_KEY_SECRET", "V3API"));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    @Test
    public void imageKeyMustNameTheCaller() throws Exception
    {
        Entity solution = Entity.getByName("solution");
        APIRequest request = new APIRequest();
        request.userId = TECH;
        request.entity = solution;
        request.operation = EntityOperation.GET;
        request.inputData = new InputData(new JSONObject(), solution, null);
        AuthInfo info = new AuthInfo();
        info.referringField = new Field("images", solution, new JSONObject());
        // The handler sees TECH as the thread's user. The finally block clears it so later tests
        // on this thread do not run as the technician.
        MDHThreadLocal.setUserId(TECH);
        try
        {
            // Only the last comma-separated field differs between the two keys. The result
            // therefore turns on whether that user is the caller.
            request.inputData.setParams(Map.of("key", new String[] { token("file,12," + TECH) }));
            assertTrue(new SolutionHandler(solution).isAuthorized(info, new JSONArray(), null, request));
            request.inputData.setParams(Map.of("key", new String[] { token("file,12," + REQUESTER) }));
            assertFalse(new SolutionHandler(solution).isAuthorized(info, new JSONArray(), null, request));
        }
        finally
        {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    public void approvalStatusInInputNeedsApproverAndSelfApprove()
    {
        String input = "{\"solution\":{\"title\":\"Status given\",\"topic\":{\"id\":2},\"approval_status\":{\"id\":\"1\"}}}";
        // While SOLUTIONSELFAPPROVE is false even the administrator gets 4002. With it true the
        // technician still gets 4002, and only the administrator's call succeeds, stored as
        // Approved.
        assertEquals(4002, code(call("POST", "/solutions", input, ADMIN)));
        setting("SOLUTIONSELFAPPROVE", "true");
        try
        {
            assertEquals(4002, code(call("POST", "/solutions", input, TECH)));
            JSONObject solution = ok(call("POST", "/solutions", input, ADMIN)).getJSONObject("solution");
            assertEquals("Approved", solution.getJSONObject("approval_status").getString("name"));
            assertEquals(4001, code(call("PUT", "/solutions/" + solution.getLong("id"), "{\"solution\":{\"approval_status\":{}}}", ADMIN)));
        }
        finally
        {
            setting("SOLUTIONSELFAPPROVE", "false");
        }
    }

    @Test
    public void datesAndUserGroupsOnUpdateAgainstStoredValues()
    {
        // Dates are checked against stored values as well as the input. With expiry 5000 saved,
        // review 6000 gives 4001 and review 4000 passes. After that, expiry 3000 gives 4001
        // because it falls before the stored review of 4000.
        long id = ok(call("POST", "/solutions", "{\"solution\":{\"title\":\"Dates\",\"topic\":{\"id\":2},\"expiry_date\":{\"value\":5000}}}", TECH)).getJSONObject("solution").getLong("id");
        assertEquals(4001, code(call("PUT", "/solutions/" + id, "{\"solution\":{\"review_date\":{\"value\":6000}}}", TECH)));
        ok(call("PUT", "/solutions/" + id, "{\"solution\":{\"review_date\":{\"value\":4000}}}", TECH));
        assertEquals(4001, code(call("PUT", "/solutions/" + id, "{\"solution\":{\"expiry_date\":{\"value\":3000}}}", TECH)));
        // user_group_mapping alone gives 4001, but the same mapping sent with is_public true is
        // accepted and comes back with one entry.
        assertEquals(4001, code(call("PUT", "/solutions/" + id, "{\"solution\":{\"user_group_mapping\":[{\"id\":1}]}}", TECH)));
        JSONObject shared = ok(call("PUT", "/solutions/" + id, "{\"solution\":{\"is_public\":true,\"user_group_mapping\":[{\"id\":1}]}}", TECH)).getJSONObject("solution");
        assertEquals(1, shared.getJSONArray("user_group_mapping").length());
    }

    @Test
    public void requesterRatingsNeedBothSettings()
    {
        // With HelpfulnessRating_isEnabled off, both requester and technician get 4002 on an
        // approved public solution. Once it is restored the requester can like it, while an
        // unapproved solution gives the requester 4007.
        long id = create("Requester ratings", 2, true);
        setting("HelpfulnessRating_isEnabled", "false");
        try
        {
            assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER)));
            assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_like", null, TECH)));
        }
        finally
        {
            setting("HelpfulnessRating_isEnabled", "true");
        }
        ok(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER));
        long hidden = create("Not for requesters", 2, false);
        assertEquals(4007, code(call("PUT", "/solutions/" + hidden + "/_like", null, REQUESTER)));
    }
}
