/*
 * Drives MailUtil.sendMail in three ways. The first is SMTP to a local GreenMail server with login
 * and an attachment. The second is an HTTP relay when doc.mail.host is a URL. The third is direct
 * delivery to the recipient's domain when no host is set. The doc.mail settings live in SysMgr and
 * are shared by the process, so reset clears them after each test. GreenMail's received list lets
 * the failure tests assert that nothing arrived.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class MailUtilTest {
	/** MailUtil's SMTP port is fixed at 25. */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("doc@localhost", "doc@localhost", "secret"));

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		// Each setting goes back to null so the next test starts without a host, user or password.
		SysMgr.setProperty("doc.mail.host", null);
		SysMgr.setProperty("doc.mail.user", null);
		SysMgr.setProperty("doc.mail.password", null);
	}

	@Test
	void sendsWithAnAttachmentOverSmtp() throws Exception {
		Path file = dir.resolve("note.txt");
		Files.write(file, "attached text".getBytes(StandardCharsets.UTF_8));
		SysMgr.setProperty("doc.mail.host", "127.0.0.1");
		SysMgr.setProperty("doc.mail.user", "doc@localhost");
		SysMgr.setProperty("doc.mail.password", "secret");
		// The attachment array holds a file path and an empty string. The received message has two
		// parts: the text body first, then one file named by the path's last segment.
		MailUtil.sendMail("reader@localhost", "Report", "see attachment", new Object[] { file.toString(), "" });
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("Report", got[0].getSubject());
		// The sender comes out as the login user, since no other from address is set here.
		assertEquals("doc@localhost", got[0].getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertEquals(2, parts.getCount());
		assertEquals("see attachment", parts.getBodyPart(0).getContent());
		assertEquals("note.txt", parts.getBodyPart(1).getFileName());
		assertEquals("attached text", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void wrongPasswordIsRefused() {
		SysMgr.setProperty("doc.mail.host", "127.0.0.1");
		SysMgr.setProperty("doc.mail.user", "doc@localhost");
		SysMgr.setProperty("doc.mail.password", "wrong");
		// The expected failure is javax.mail's AuthenticationFailedException, while the received
		// messages are read through jakarta.mail.
		assertThrows(javax.mail.AuthenticationFailedException.class, () -> MailUtil.sendMail("reader@localhost", "x", "y"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void httpRelayAnswersOkOrItsError() throws Exception {
		StringBuilder body = new StringBuilder();
		// A one-element array lets the handler lambda read an answer that the test changes later.
		String[] answer = { "ok" };
		// Port 0 lets the system pick a free port, which is read back to build the relay URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mail", ex -> {
			body.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = answer[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		try {
			SysMgr.setProperty("doc.mail.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/mail");
			// The attachment names a file that was never written, yet this call is expected to
			// succeed.
			MailUtil.sendMail("reader@example.org", "主题", "a & b", new Object[] { dir.resolve("x").toString() });
			// The request body is form-encoded. Decoded, it shows "&to=" and "&subject=" pairs;
			// the raw text shows the content with '&' escaped as %26 and spaces as '+'.
			String sent = URLDecoder.decode(body.toString(), "UTF-8");
			assertTrue(sent.contains("&to=reader@example.org"), sent);
			assertTrue(sent.contains("&subject=主题"), sent);
			assertTrue(body.toString().contains("&content=a+%26+b"), body.toString());
			// Any answer other than "ok" fails the send, with the answer trimmed as the message,
			// so " quota exceeded\n" becomes "quota exceeded".
			answer[0] = " quota exceeded\n";
			Exception e = assertThrows(Exception.class, () -> MailUtil.sendMail("reader@example.org", "s", "c"));
			assertEquals("quota exceeded", e.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void directDeliveryToADomainWithoutMailHostFails() {
		// Where DNS knows the name but it has no MX record this is doc.mail.InvalidHost; where DNS
		// does not know the name at all, the lookup's NamingException comes through.
		Exception e = assertThrows(Exception.class, () -> MailUtil.sendMail("reader@nohost.invalid", "s", "c"));
		assertTrue(e instanceof NamingException
				|| e.getMessage().equals(LocaleSettings.getString("doc.mail.InvalidHost", "nohost.invalid")), e.toString());
		// Direct delivery never reaches the local GreenMail server.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
