// Stands in for the product's sign-in service: the login name of HTTP Basic auth (password not checked) becomes the current user.
package com.calvodex.replacement.signin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter
{
    private static Logger logger = Logger.getLogger(SignInFilter.class.getName());

    @Override
    public void init(final FilterConfig config)
    {
        // Jetty 9.4 serves the Servlet 3.1 Filter, whose init and destroy have no default.
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException
    {
        final Long userId = this.getUserId(((HttpServletRequest) req).getHeader("Authorization"));
        if (userId == null)
        {
            final HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setHelpdeskId(1L);
        try
        {
            chain.doFilter(req, res);
        }
        finally
        {
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setHelpdeskId(null);
        }
    }

    private Long getUserId(final String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return null;
        }
        try
        {
            final String login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
            return (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGINNAME"), login, 0), "ACCOUNT_ID");
        }
        catch (final Exception e)
        {
            logger.log(Level.INFO, "Sign-in refused", e);
            return null;
        }
    }
}
