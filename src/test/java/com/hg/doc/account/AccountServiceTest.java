package com.hg.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.SysMgr;
import com.hg.data.RowSet;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMultipart;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * AccountService over H2 holding the shipped schema; its mail goes to a local SMTP server.
 */
public class AccountServiceTest {
	/** MailUtil's SMTP port is fixed at 25. */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("doc@localhost", "doc@localhost", "secret"));

	static final String OPERATOR_KEY = "operator-test-key";

	@BeforeAll
	static void database() throws Exception {
		// `DB_CLOSE_DELAY=-1` keeps the in-memory database alive after connections close, so the
		// schema from `runscript` lasts across tests. `NON_KEYWORDS=HOUR` lets HOUR serve as a
		// plain identifier.
		SysMgr.setProperty("doc.accDbUrl", "jdbc:h2:mem:account;DB_CLOSE_DELAY=-1;NON_KEYWORDS=HOUR");
		SysMgr.setProperty("doc.mail.host", "127.0.0.1");
		SysMgr.setProperty("doc.mail.user", "doc@localhost");
		SysMgr.setProperty("doc.mail.password", "secret");
		// A new account starts with 10 units of time. Both the consumption and the recharge
		// numbers below start from this value.
		SysMgr.setProperty("doc.accInitTime", "10");
		new Database().execute("runscript from 'classpath:/com/hg/doc/account/account.sql'");
		// Id 0 is the operator, the only account allowed to recharge, and `OPERATOR_KEY` loads it.
		try (Connection conn = DriverManager.getConnection(SysMgr.getProperty("doc.accDbUrl"));
				PreparedStatement st = conn.prepareStatement("insert into xacc (id,mail,xkey,rkey,dkey,xtime) values (0,?,?,?,?,0)")) {
			st.setString(1, "operator@localhost");
			st.setString(2, OPERATOR_KEY);
			st.setString(3, "operator-read");
			st.setString(4, "operator-download");
			st.executeUpdate();
		}
	}

	private static AccountService load(String key) {
		AccountService service = new AccountService();
		service.loadAccount(key);
		return service;
	}

	/** Register, load, consume time hour by hour until it is used up, list the usage. */
	@Test
	void registerAndConsume() throws Exception {
		// `register` returns comma-separated keys. The first is the admin key and the second is
		// not. The address is trimmed and lower-cased before use.
		String[] keys = new AccountService().register(" User@Localhost ").split(",");
		MimeMultipart mail = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
		assertTrue(mail.getBodyPart(0).getContent().toString().contains("管理账号口令为：" + keys[0]));
		assertEquals("user@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertThrows(RuntimeException.class, () -> new AccountService().register("user@localhost"));

		AccountService service = load(keys[0]);
		assertTrue(service.isAdmin());
		assertFalse(load(keys[1]).isAdmin());
		assertTrue(service.hasTime());
		service.consume(1500);
		service.consume(4001);
		// Calls of 1500 and 4001 leave 3 of the 10 units, so 7 were charged: whole units are
		// counted per call, not a rounding of their 5501 total.
		assertEquals("3", load(keys[1]).getSummary().get("time"));
		RowSet usage = service.listUsage(new Date(System.currentTimeMillis() - 3600000), new Date(), 0, 10);
		assertEquals(1, usage.size());
		assertEquals(7L, ((Number) usage.get(0).get("XTIME")).longValue());
		// The two calls from the last hour appear as one usage row with 7 units over 2 calls.
		assertEquals(2, ((Number) usage.get(0).get("N")).intValue());

		// the balance used up: no more time, and a reminder goes out
		load(keys[0]).consume(3000);
		// The count is taken after the consume, and one more message is expected once `hasTime`
		// reports no time left.
		int mails = smtp.getReceivedMessages().length;
		assertFalse(load(keys[0]).hasTime());
		assertEquals(mails + 1, smtp.getReceivedMessages().length);
	}

	/** Only the operator account (id 0) recharges; the payment is listed. */
	@Test
	void rechargeFromOperatorOnly() throws Exception {
		String[] keys = new AccountService().register("payer@localhost").split(",");
		// A non-operator recharging and a recharge to an unknown mail both throw.
		assertThrows(RuntimeException.class, () -> load(keys[0]).recharge("payer@localhost", 3600, 10, "card"));
		assertThrows(RuntimeException.class, () -> load(OPERATOR_KEY).recharge("nobody@localhost", 3600, 10, "card"));
		load(OPERATOR_KEY).recharge("payer@localhost", 3600, 10, "card");

		AccountService payer = load(keys[0]);
		// 10 initial units plus 3600 recharged gives 3610.
		assertEquals("3610", payer.getSummary().get("time"));
		// The window reaches one minute on each side of now, so the payment just made falls inside
		// it.
		RowSet payments = payer.listPayments(new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000), 0, 10);
		assertEquals(1, payments.size());
		assertEquals("card", payments.get(0).get("REMARK"));
		assertEquals(10, ((Number) payments.get(0).get("FEE")).intValue());
	}

	/** Keys are reset, except on the demo account. */
	@Test
	void resetKeysExceptDemo() throws Exception {
		String[] keys = new AccountService().register("reset@localhost").split(",");
		String[] fresh = load(keys[0]).resetPasswords().split(",");
		// Once the keys are reset, the old admin key loads no account and reports id 0, as an
		// unknown key does.
		assertEquals(0, load(keys[0]).getId());
		assertTrue(load(fresh[0]).isAdmin());
		String download = load(fresh[0]).resetDownloadKey();
		// The new download key loads the same account as the new admin key.
		assertEquals(load(fresh[0]).getId(), load(download).getId());

		// Marking this account's admin key as the demo key makes both resets throw while the key
		// keeps its admin rights.
		SysMgr.setProperty("doc.demoKey", fresh[0]);
		try {
			assertThrows(RuntimeException.class, () -> load(fresh[0]).resetPasswords());
			assertThrows(RuntimeException.class, () -> load(fresh[0]).resetDownloadKey());
			assertTrue(load(fresh[0]).isAdmin());
		} finally {
			// The demo key is cleared so that later tests see normal resets.
			SysMgr.setProperty("doc.demoKey", null);
		}
	}

	/** An unknown key loads no account and has no time. */
	@Test
	void unknownKey() {
		AccountService service = load("no-such-key");
		assertFalse(service.hasTime());
		assertFalse(service.isAdmin());
		assertEquals(0, service.getId());
	}
}
