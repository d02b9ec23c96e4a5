/*
 * Builds and runs a PUT on one entity record through APIRequestProcessor and wraps the JSON
 * response. The builder fixes the method, entity and a default URL /{plural}/{id} when it is
 * created; setters then adjust the user, URL and transient values before buildAndInvoke. The
 * result copies the response's messages into a fresh APIRequest, so callers can read them as they
 * would for their own call.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A v3 call made from inside another one (a workflow action, a listener), run through
 * APIRequestProcessor with the builder's user and transient values.
 */
public class InternalAPICallDetail
{
    public static class InternalAPICallBuilder
    {
        private String method;
        private Entity entity;
        private JSONObject input;
        private String apiURL;
        private Long userId;
        private Map<String, Object> transientValues = new HashMap<>();

        /**
         * Private: getBuilderForUpdateAPI is the only way in, so every inner call built here is a
         * PUT.
         */
        private InternalAPICallBuilder(String method, Entity entity, Long id, JSONObject input)
        {
            this.method = method;
            this.entity = entity;
            this.input = input;
            this.apiURL = "/" + entity.getPluralName() + "/" + id;
        }

        public static InternalAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long id, JSONObject input)
        {
            return new InternalAPICallBuilder("PUT", entity, id, input);
        }

        public InternalAPICallBuilder setUserId(Long userId)
        {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder setSkipAuthorization(boolean skip)
        {
            // Stored among the transient values, so a later setTransientObj holding the same key
            // overrides it; in the reverse order, this call wins.
            transientValues.put("SKIP_AUTHORIZATION", skip);
            return this;
        }

        /** Updates get no basic validation here (mandatory fields are checked on add only). */
        public InternalAPICallBuilder setSkipBasicValidation(boolean skip)
        {
            return this;
        }

        public InternalAPICallBuilder setTransientObj(HashMap transientObj)
        {
            // putAll copies the map's entries into the builder's map; a null map throws
            // NullPointerException.
            transientValues.putAll(transientObj);
            return this;
        }

        /** The framework tracks no changed keys of inner calls, so there is nothing to switch off. */
        public InternalAPICallBuilder setTrackKeys(Boolean trackKeys)
        {
            return this;
        }

        public InternalAPICallBuilder setAPIURL(String apiURL)
        {
            // Replaces the default /{plural}/{id} URL built in the constructor.
            this.apiURL = apiURL;
            return this;
        }

        public InternalAPICallResult buildAndInvoke()
        {
            // The input is wrapped under the entity's singular name, e.g. {"request": {...}}. A
            // userId that was never set is passed as null.
            JSONObject response = APIRequestProcessor.process(method, apiURL, new JSONObject().put(entity.getName(), input), userId, transientValues);
            return new InternalAPICallResult(entity, response);
        }
    }

    public static class InternalAPICallResult
    {
        /**
         * A new APIRequest, not the one the inner call ran with; it carries only the entity and
         * the copied messages.
         */
        private APIRequest apiRequest = new APIRequest();
        private JSONObject response;

        InternalAPICallResult(Entity entity, JSONObject response)
        {
            this.response = response;
            apiRequest.entity = entity;
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
            EntityMessages messages = new EntityMessages();
            // A response without "response_status" throws JSONException; one without messages
            // gives an empty list.
            JSONArray list = response.getJSONObject("response_status").optJSONArray("messages", new JSONArray());
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject message = list.getJSONObject(i);
                // Each message must have status_code and type, or getInt and getString throw;
                // missing text or fields are passed on as null.
                messages.addMessage(message.getInt("status_code"), message.getString("type"), message.optString("message", null), message.opt("fields"));
            }
            apiRequest.er.addMessages(messages);
        }

        public boolean isAPICallSuccessfull()
        {
            // Success means exactly status code 2000, the code EntityMessages uses for success
            // messages.
            return response.getJSONObject("response_status").getInt("status_code") == 2000;
        }

        /** The inner call as the caller sees it: its entity and response messages. */
        public APIRequest getApiRequest()
        {
            return apiRequest;
        }
    }
}
