/*
 * Base for the Salesforce API executors. It holds the connection and the current session and sends
 * every API call through callWithRetry. That method records usage, enforces the daily limit, runs
 * the command and turns any failure into one of the application's runtime exceptions. On an
 * expired session it reconnects, takes the new session, has the subclass rebuild its client
 * through initConnection, and runs the same command again.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.realfire.internal.connection.ConnectionException;
import com.raldefen.realfire.internal.connection.ConnectionBusinessException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.PasswordExpiredException;
import com.raldefen.realfire.internal.connection.ApiUsageService;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.SoapFaultException;

import java.util.concurrent.Callable;

public abstract class ApiExecutorBase
{
    /**
     * Not final: callWithRetry swaps in a fresh session after reconnecting, so subclasses must
     * read it at use time.
     */
    protected SfdcSession session;
    protected SalesforceConnection connection;

    public ApiExecutorBase(SalesforceConnection connection, SfdcSession session)
    {
        this.session = session;
        this.connection = connection;
    }

    /**
     * Builds the subclass client from the current session; it is called again after every
     * reconnect, so it must be safe to repeat.
     */
    protected abstract void initConnection();

    protected <T> T callWithRetry(String metaMessage, Callable<T> command)
    {
        try {
            // Order is hook, record usage, check limit, call. Because usage is recorded before the
            // limit check, a call the check then rejects has still been passed to logApiUsage.
            beforeCall();
            recordUsage(metaMessage);
            checkUsageLimit();
            return command.call();
        } catch (Throwable e) {
            // A limit BusinessException thrown above also lands here and passes through
            // toRuntimeException unchanged.
            RuntimeException re = toRuntimeException(e);
            if (re instanceof SessionExpiredException) {
                connection.reconnect();
                session = connection.getSession();
                initConnection();
                // The retry repeats the whole sequence, so usage is recorded and the limit checked
                // again for the same command.
                return callWithRetry(metaMessage, command);
            }
            if (re instanceof MetadataApiAuthException) {
                // Marks the session as lacking Metadata API access before the exception is
                // rethrown to the caller.
                session.setHasMetadataApiAccess(false);
            }
            throw re;
        }
    }

    private void checkUsageLimit()
    {
        // A null or non-positive limit turns the check off.
        if (connection.getConfig().getUsageLimit() == null || connection.getConfig().getUsageLimit() <= 0) return;

        int usageToday = ApiUsageService.INSTANCE.getApiUsageToday2(connection);

        // Strictly greater than: with a limit of 100, a usage count of 100 passes and 101 throws.
        if (usageToday > connection.getConfig().getUsageLimit()) {
            throw new BusinessException("Max API limit [" + connection.getConfig().getUsageLimit() + "] reached for connection [" + connection.getName()
                    + "] for today. If you want to increase the limit, please right click on connection -> Edit and set new limit.");
        }
    }

    protected void beforeCall()
    {
    }

    private void recordUsage(String metaMessage)
    {
        // A null message skips usage recording.
        if (metaMessage == null) return;
        ApiUsageService.INSTANCE.logApiUsage(connection, metaMessage);
    }

    public static RuntimeException toRuntimeException(Throwable e)
    {
        // Exceptions that are already application exceptions are returned as they are, so errors
        // thrown inside callWithRetry are not wrapped a second time.
        if (e instanceof ConnectionException) return (RuntimeException) e;
        if (e instanceof BusinessException) return (RuntimeException) e;

        if (e instanceof SoapFaultException) {
            SoapFaultException soapException = (SoapFaultException) e;
            String faultCode = getFaultCode(soapException);
            String message = getFaultMessage(soapException);

            // Maps to SessionExpiredException, the one case callWithRetry answers with a reconnect
            // and retry.
            if ("INVALID_SESSION_ID".equalsIgnoreCase(faultCode)) return new SessionExpiredException(message);

            if ("INVALID_OPERATION_WITH_EXPIRED_PASSWORD".equalsIgnoreCase(faultCode)) return new PasswordExpiredException(null, message);

            // INVALID_LOGIN is matched ignoring case, LOGIN_MUST_USE_SECURITY_TOKEN exactly.
            if ("INVALID_LOGIN".equalsIgnoreCase(faultCode) || "LOGIN_MUST_USE_SECURITY_TOKEN".equals(faultCode))
                return new ConnectionBusinessException(message);

            // message cannot be null here because getFaultMessage falls back to toString.
            if (message.contains("INSUFFICIENT_ACCESS: use of the Metadata API"))
                return new MetadataApiAuthException(faultCode, message);

            return new BusinessException(message, e);
        }

        // For non-SOAP errors, a failed send becomes a user-facing BusinessException; emptyIfNull
        // keeps a null message from throwing. Everything else becomes a SystemException.
        if (Dtils.emptyIfNull(e.getMessage()).contains("Failed to send request"))
            return new BusinessException("Could not connect to Salesforce server. Please check your internet connection and try again.", e);

        return new SystemException(e.toString(), e);
    }

    private static String getFaultCode(SoapFaultException se)
    {
        // Takes the local part of the fault QName, which drops the namespace, so a fault written
        // as sf:INVALID_SESSION_ID yields INVALID_SESSION_ID.
        return se.getFaultCode().getLocalPart();
    }

    private static String getFaultMessage(SoapFaultException se)
    {
        // Prefers the API fault's own exception message from the partner or tooling fault type,
        // then the exception message, then toString.
        String message = null;
        if (se instanceof ApiFault) {
            message = ((ApiFault) se).getExceptionMessage();
        }
        if (se instanceof com.sforce.soap.tooling.fault.ApiFault) {
            message = ((com.sforce.soap.tooling.fault.ApiFault) se).getExceptionMessage();
        }

        if (Dtils.isBlank(message)) message = se.getMessage();
        if (Dtils.isBlank(message)) message = se.toString();
        return message;
    }
}
