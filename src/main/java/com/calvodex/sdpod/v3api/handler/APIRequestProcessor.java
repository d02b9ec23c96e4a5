/*
 * Runs one v3 call from start to finish. It installs a fresh APIRequest and the call's user in the
 * thread locals, parses the path into the entity, record id, parent navigation and operation,
 * wraps the input, and passes control to the entity's handler. Any failure becomes an error
 * response JSON instead of propagating, so callers always get a response body. The thread-local
 * request and user that were there before are put back in finally, which lets one v3 call run
 * inside another.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs one v3 call, for the servlet and internal callers: path /{plural}[/{id}][/_{operation}[/{param}]],
 * /{plural}/{id}/history or /{parentPlural}/{parentId}/{childPlural}[/{id}...]. The transient value
 * "SKIP_AUTHORIZATION" (Boolean.TRUE) skips isAuthorized.
 */
public class APIRequestProcessor
{
    private static Logger logger = Logger.getLogger(APIRequestProcessor.class.getName());

    public static JSONObject process(String httpMethod, String path, JSONObject inputData, Long userId, Map<String, Object> transientValues)
    {
        return process(httpMethod, path, inputData, userId, transientValues, null);
    }

    public static JSONObject process(String httpMethod, String path, JSONObject inputData, Long userId, Map<String, Object> transientValues, Map params)
    {
        // Saved so that a call made while another is running restores the outer call's context
        // afterwards.
        APIRequest outer = APIContext.getAPIRequest();
        Long outerUser = MDHThreadLocal.getUserId();
        APIRequest apiRequest = new APIRequest();
        try
        {
            apiRequest.userId = userId;
            // The user and the request are installed before parsing and handling, so that
            // everything downstream reads this call's context.
            MDHThreadLocal.setUserId(userId);
            APIContext.setAPIRequest(apiRequest);
            parsePath(apiRequest, path == null ? "" : path);
            String method = httpMethod.toUpperCase();
            // GET reads and DELETE deletes; PUT, or any path with a _operation, is an update;
            // every other method, such as POST, is an add. POST /requests/5/_close therefore
            // becomes UPDATE with operation "close".
            apiRequest.operation = "GET".equals(method) ? EntityOperation.GET : "DELETE".equals(method) ? EntityOperation.DELETE
                : apiRequest.convenienceOperationName != null || "PUT".equals(method) ? EntityOperation.UPDATE : EntityOperation.ADD;
            // InputData is built only after parsePath, because it needs the resolved entity and
            // id.
            apiRequest.inputData = new InputData(inputData, apiRequest.entity, apiRequest.entityId);
            apiRequest.inputData.setParams(params);
            apiRequest.authInfo = new AuthInfo();
            // Authorization sees the parent resource of a child URL, or null for a top-level path.
            apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
            if (transientValues != null)
            {
                transientValues.forEach(apiRequest::setTransientValue);
            }
            // Only a Boolean TRUE value skips the checks; the string "true" does not.
            apiRequest.skipAuthorization = Boolean.TRUE.equals(apiRequest.getTransientValue("SKIP_AUTHORIZATION"));
            return apiRequest.entity.getHandler().execute(apiRequest).toJSON();
        }
        catch (Exception e)
        {
            // An exception other than SDPAPIException becomes code 4000 with its message and is
            // logged; an SDPAPIException keeps its code and is not logged.
            SDPAPIException error = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4000, e.getMessage());
            if (!(e instanceof SDPAPIException))
            {
                logger.log(Level.WARNING, "v3 call " + httpMethod + " " + path + " failed", e);
            }
            // A fresh error response replaces whatever the handler had already set on er.
            apiRequest.er = new EntityOrRelationshipResponse("error");
            apiRequest.er.setFailure(error);
            return apiRequest.er.toJSON();
        }
        finally
        {
            APIContext.setAPIRequest(outer);
            MDHThreadLocal.setUserId(outerUser);
        }
    }

    private static void parsePath(APIRequest apiRequest, String path) throws SDPAPIException
    {
        // Leading and trailing slashes are stripped, so "/requests/5/" splits into requests and 5;
        // an empty path gives one empty segment, which matches no plural and ends in 4007.
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        Entity entity = Entity.getByPlural(parts[0]);
        // A child entity cannot be addressed at the top level; it needs its parent in the path.
        if (entity == null || entity.getParentEntity() != null)
        {
            throw new SDPAPIException(4007, "No such resource " + path);
        }
        for (int i = 1; i < parts.length; i++)
        {
            if (parts[i].startsWith("_"))
            {
                // A segment starting with "_" ends the parsing: the rest of the segment is the
                // operation name, the next segment its optional parameter, and any later segments
                // are ignored.
                apiRequest.convenienceOperationName = parts[i].substring(1);
                apiRequest.convenienceOperationParam = i + 1 < parts.length ? parts[i + 1] : null;
                break;
            }
            // The first segment after an entity that is not an operation must be a numeric id,
            // otherwise the result is 4007.
            if (apiRequest.entityId == null)
            {
                try
                {
                    apiRequest.entityId = Long.valueOf(parts[i]);
                }
                catch (NumberFormatException e)
                {
                    throw new SDPAPIException(4007, "No such resource " + path);
                }
                continue;
            }
            // "history" counts only after an id, as in /requests/5/history.
            if ("history".equals(parts[i]))
            {
                apiRequest.convenienceOperationName = "history";
                break;
            }
            Entity child = Entity.getByPlural(parts[i]);
            Criteria parentCriteria = new Criteria(Column.getColumn(entity.getTable(), entity.getIdColumn()), apiRequest.entityId, 0);
            // The child must be a known plural whose parent is the current entity, and the parent
            // row must exist: /requests/5/notifications needs notifications' parent to be request
            // and request 5 to be stored.
            if (child == null || child.getParentEntity() != entity || DataAccessUtil.getInstance().get(entity.getTable(), parentCriteria).getFirstRow(entity.getTable()) == null)
            {
                throw new SDPAPIException(4007, "No such resource " + path);
            }
            apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId);
            // The id is cleared so the next segment is read as the child's id; navigationInfo
            // keeps only the innermost parent.
            apiRequest.entityId = null;
            entity = child;
        }
        apiRequest.entity = entity;
    }
}
