/*
 * Checks the reporter end to end by binding it to a shell that records each notification as text
 * and to a ServerCalls instance, then feeding JSON server calls and comparing the recorded
 * strings. Each string has the stub's form of category, title, a colon and a body.
 */
package se.pelrabex.serverreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import se.pelrabex.host.ServerCalls;

public class ServerStatusReporterTest {

    private static final String ERROR_BODY =
            ": This is a program error, contact the support if the problem persists.";

    private final List<String> notifications = new ArrayList<>();

    private final ServerCalls messages = new ServerCalls();

    private final ServerStatusReporter reporter = new ServerStatusReporter();

    @Before
    public void bind() {
        reporter.bindShell(notification -> notifications.add(notification.toString()));
        reporter.bindMessageService(messages);
    }

    private List<String> call(String serverCall) {
        // Clearing makes the returned list hold only this call's notifications. The same list
        // instance is returned each time, so a result must be checked before the next call.
        notifications.clear();
        messages.call(serverCall);
        return notifications;
    }

    /**
     * The reason and hint are pasted in unescaped, so they must not contain quotes or backslashes.
     */
    private static String mail(String reason, String hint) {
        return "{\"domain\":\"mail\",\"category\":\"warning\",\"message\":{\"reason\":\"" + reason
                + "\",\"hint\":\"" + hint + "\"}}";
    }

    @Test
    public void mailCallBecomesNotification() {
        assertEquals(List.of("WARNING Mail server problem: <p>The mail server could not be reached."
                + "</p><p>The connection to the server failed.</p>"
                + "<p>Give this code to the support: E42</p>"), call(mail("connection", "E42")));
        Locale locale = Locale.getDefault();
        // Turkish case rules map "i" to a dotted capital, so locale-dependent upper-casing of
        // "warning" would not give "WARNING".
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertTrue(call(mail("connection", "E42")).get(0).startsWith("WARNING "));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void hintRules() {
        assertTrue(call(mail("ssl_certificate", "E1")).get(0)
                .endsWith("<p>Check that the server's certificate is valid and trusted.</p>"));
        assertTrue(call(mail("unknown_host", "E1")).get(0)
                .endsWith("<p>Check the server name in the mail settings.</p>"));
        // With an empty hint the body ends after the reason paragraph, with no support-code
        // paragraph.
        assertTrue(call(mail("connection", "")).get(0)
                .endsWith("</p><p>The connection to the server failed.</p>"));
    }

    @Test
    public void otherDomainsAreIgnored() {
        assertEquals(List.of(), call(mail("connection", "E42").replace("mail", "chat")));
        // A call with no domain key is ignored rather than reported as an error.
        assertEquals(List.of(), call(mail("connection", "E42").replace("\"domain\":\"mail\",", "")));
    }

    @Test
    public void badCallsBecomeErrors() {
        assertEquals(List.of("ERROR Server called with unintelligeble message" + ERROR_BODY),
                call("not json"));
        // An unknown reason, an unknown category, a numeric hint and a null message must each give
        // the same badly formatted error.
        for (String badlyFormatted : List.of(mail("timeout", "E1"),
                mail("connection", "E1").replace("warning", "urgent"),
                mail("connection", "E1").replace("\"E1\"", "1"),
                "{\"domain\":\"mail\",\"category\":\"warning\",\"message\":null}"))
            assertEquals(List.of("ERROR Server called with badly formatted message" + ERROR_BODY),
                    call(badlyFormatted));
    }

    @Test
    public void unbindUnsubscribes() {
        reporter.unbindMessageService(messages);
        assertEquals(List.of(), call(mail("connection", "E42")));
    }
}
