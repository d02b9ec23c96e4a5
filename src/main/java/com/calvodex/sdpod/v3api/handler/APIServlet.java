package com.calvodex.sdpod.v3api.handler;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /api/v3/*: the JSON input comes in the form parameter input_data (query string, or the form body of any method);
 * the user is the one the sign-in filter set.
 */
public class APIServlet extends HttpServlet
{
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String input = request.getParameter("input_data");
        // For methods other than POST, a missing parameter leads to scanning the body as a form;
        // for POST, getParameter already covers a form body.
        if (input == null && !"POST".equals(request.getMethod()))
        {
            for (String pair : new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                // When input_data appears more than once, the last pair wins; the 11 skipped
                // characters are the "input_data=" prefix.
                input = pair.startsWith("input_data=") ? URLDecoder.decode(pair.substring(11), StandardCharsets.UTF_8) : input;
            }
        }
        JSONObject result;
        try
        {
            // A missing or blank input_data counts as an empty object; malformed JSON throws
            // JSONException and gets 4001 below.
            JSONObject inputData = input == null || input.isBlank() ? new JSONObject() : new JSONObject(input);
            result = APIRequestProcessor.process(request.getMethod(), request.getPathInfo(), inputData, MDHThreadLocal.getUserId(), null, request.getParameterMap());
        }
        catch (JSONException e)
        {
            EntityOrRelationshipResponse error = new EntityOrRelationshipResponse("error");
            error.setFailure(new SDPAPIException(4001, "input_data is not JSON"));
            result = error.toJSON();
        }
        JSONObject status = result.getJSONObject("response_status");
        // A successful response has status_code 2000; otherwise the status_code of the first
        // message decides the HTTP status.
        int code = status.getInt("status_code") == 2000 ? 2000 : status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
        // 4002 gives 403, 4007 gives 404, 4000 gives 500, and every other code, such as 4001 or
        // 4012, gives 400.
        response.setStatus(code == 2000 ? 200 : code == 4002 ? 403 : code == 4007 ? 404 : code == 4000 ? 500 : 400);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
    }
}
