/*
 * Manages metered document-service accounts stored in the xacc table. It finds an account by any
 * of its keys or by mail, registers accounts with fresh keys, and rotates keys. It also adds and
 * deducts time in seconds and lists hourly usage (xuse) and payments (xpay). Most methods read the
 * account field that loadAccount sets, while recharge finds its target by mail instead. Each SQL
 * statement is built as text, with string values passed through quote, and run through a new
 * Database. Changes to balances and keys are mailed to the owner through sendNotice.
 */
package com.hg.doc.account;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.doc.service.BaseService;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.DateUtil;
import com.alvotec.util.MailUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountService extends BaseService {
	/**
	 * Record set by loadAccount; it stays null when no key matched, and hasTime, getId, isAdmin
	 * and getIdText treat that as no account.
	 */
	private AccountRecord account = null;

	/**
	 * Matches the key against the admin, read-only and download columns, so any of the three loads
	 * the same account; returns null when no row is found.
	 */
	private AccountRecord findByKey(String key) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from xacc where xkey=").append(quote(key));
		sb.append(" or rkey=").append(quote(key));
		sb.append(" or dkey=").append(quote(key));
		Database db = new Database();
		Map row = db.queryRow(sb.toString());
		return row != null ? new AccountRecord(row) : null;
	}

	private AccountRecord findByMail(String mail) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from xacc where mail=").append(quote(mail));
		Database db = new Database();
		Map row = db.queryRow(sb.toString());
		return row != null ? new AccountRecord(row) : null;
	}

	/**
	 * Each call with a balance of zero or less sends a reminder mail before returning false; with
	 * no loaded account it returns false without mailing.
	 */
	public boolean hasTime() {
		if (account != null && account.getTime() <= 0) {
			String sub = "XDOC服务充值提醒";
			String body;
			body = "您的账户时长已经用完，请及时充值！\n";
			body += getMailFooter();
			sendNotice(account.getMail(), sub, body);
		}
		return account != null && account.getTime() > 0;
	}

	public int getId() {
		return account != null ? account.getId() : 0;
	}

	public boolean isAdmin() {
		return account != null && account.getAdminKey().equals(key);
	}

	public void loadAccount(String accKey) {
		// The base class receives the key first, then the record is looked up; an unknown key
		// leaves account null.
		super.loadAccount(accKey);
		account = findByKey(accKey);
	}

	/**
	 * Yields the id followed by a slash, or empty text when nothing is loaded.
	 */
	public String getIdText() {
		return account != null ? account.getId() + "/" : "";
	}

	public String register(String mail) {
		// Mail is lower-cased and trimmed before the emptiness and duplicate checks, so differing
		// case or surrounding spaces do not count as a new address.
		mail = mail.toLowerCase().trim();
		if (mail.length() <= 0)
			throw new RuntimeException("邮箱不能为空");
		if (null != findByMail(mail))
			throw new RuntimeException("邮箱" + mail + "已经被注册");
		StringBuffer sb = new StringBuffer();
		sb.append(
				"insert into xacc (mail,xkey,rkey,dkey,xtime,create_at,access_at) values (");
		sb.append(quote(mail)).append(",");
		// Three fresh keys fill xkey (admin), rkey (read-only) and dkey (download); only the first
		// two are mailed and returned.
		String admin = Base64Codec.compactUuid();
		sb.append(quote(admin)).append(",");
		String token = Base64Codec.compactUuid();
		sb.append(quote(token)).append(",");
		sb.append(quote(Base64Codec.compactUuid())).append(",");
		// Starting balance in seconds comes from doc.accInitTime, default 0, and is written
		// unquoted as a number.
		sb.append(SysMgr.getProperty("doc.accInitTime", "0")).append(",");
		sb.append(quote(DateUtil.now())).append(",");
		sb.append(quote(DateUtil.now()));
		sb.append(")");
		Database db = new Database();
		db.execute(sb.toString());
		String sub = "XDOC服务注册成功";
		StringBuffer body = new StringBuffer("您的XDOC服务已经注册成功!\n");
		body.append("管理账号口令为：").append(admin).append("\n");
		body.append("只读账号口令为：").append(token).append("\n");
		body.append("请保护好，不要随意透漏给别人，由于口令泄露造成的损失概不负责！\n");
		body.append("如果不是您本人操作，请忽略该邮件，给您造成的不便，敬请谅解！\n");
		body.append(getMailFooter());
		// The mail goes out after the insert, so a mail failure throws even though the account row
		// already exists.
		sendNotice(mail, sub, body.toString());
		return admin + "," + token;// [1]:管理账号口令；[2]:只读账号口令；
	}

	public String resetDownloadKey() {
		checkNotDemo();// 不是演示账号才允许修改
		StringBuffer sb = new StringBuffer();
		sb.append("update xacc set dkey=");
		// Only the download key changes; the new key is returned but not mailed.
		String dkey = Base64Codec.compactUuid();
		sb.append(quote(dkey));
		sb.append(" where id=").append(account.getId());
		Database db = new Database();
		db.execute(sb.toString());
		return dkey;
	}

	public String resetPasswords() {
		checkNotDemo();// 不是演示账号才允许修改
		StringBuffer sb = new StringBuffer();
		sb.append("update xacc set xkey=");
		// Admin and read-only keys are replaced together; the download key is left unchanged.
		String adminKey = Base64Codec.compactUuid();
		sb.append(quote(adminKey));
		sb.append(",rkey=");
		String roKey = Base64Codec.compactUuid();
		sb.append(quote(roKey));
		sb.append(" where id=").append(account.getId());
		Database db = new Database();
		db.execute(sb.toString());
		StringBuffer body = new StringBuffer("您的账号口令变更成功！\n");
		body.append("管理账号口令为：").append(adminKey).append("\n");
		body.append("只读账号口令为：").append(roKey).append("\n");
		body.append("请保护好，不要随意透漏给别人，由于口令泄露造成的损失概不负责！\n");
		body.append(getMailFooter());
		sendNotice(account.getMail(), "XDOC服务账号口令变更成功", body.toString());
		return adminKey + "," + roKey;
	}

	private void checkNotDemo() {
		String demoKey = SysMgr.getProperty("doc.demoKey");
		// A key reset is refused when the loaded admin key equals the doc.demoKey property.
		if (account.getAdminKey().equals(demoKey)) {
			throw new RuntimeException("演示账号口令不允许修改");
		}
	}

	public void recharge(String mail, int seconds, int fee, String remark) {
		Database db = new Database();
		// Proceeds only when the loaded account has id 0; the target is then found by mail and
		// replaces the field, and any other id throws.
		if (account.getId() == 0) {
			account = findByMail(mail);
			if (account == null) {
				throw new RuntimeException("邮箱未注册");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("update xacc set xtime=xtime+").append(seconds);
			sb.append(" where id=").append(account.getId());
			db.execute(sb.toString());
			sb.setLength(0);
			sb.append("insert into xpay (uid,xtime,fee,remark,create_at) ")
					.append("values (");
			sb.append(account.getId()).append(",");
			sb.append(seconds).append(",");
			sb.append(fee).append(",");
			// Remark is cut to its first 100 characters.
			sb.append(quote(remark.length() > 100 ? remark.substring(0, 100)
					: remark)).append(",");
			sb.append(quote(DateUtil.now()));
			sb.append(")");
			db.execute(sb.toString());
			account = findByKey(account.getAdminKey());// 刷新账号额度
			StringBuffer sb_body = new StringBuffer("充值成功！\n");
			sb_body.append("充值时长：").append(seconds).append("秒\n");
			sb_body.append("剩余时长：").append(account.getTime()).append("秒\n");
			sb_body.append(getMailFooter());
			sendNotice(account.getMail(), "XDOC服务充值成功", sb_body.toString());// 通知用户
		} else {
			throw new RuntimeException("无效充值账号");
		}
	}

	public void consume(long duration) {
		// Milliseconds round up to whole seconds: 1500 ms gives 1.5 and then 2, 1 ms gives 1, and
		// 0 gives 0.
		long seconds = (long) Math.ceil(duration / 1000.0);// 1秒=1000毫秒
		Database db = new Database();
		StringBuffer sb = new StringBuffer();
		sb.append("update xacc set xtime=xtime-").append(seconds);
		sb.append(",access_at=").append(quote(DateUtil.now()));
		sb.append(" where id=").append(account.getId());
		db.execute(sb.toString());
		sb.setLength(0);
		String sHour = formatHourKey(new Date());
		// 插入到用量统计表里的最新数据
		sb.append("insert into xuse (uid,hour,xtime,n) values (");
		sb.append(account.getId()).append(",");
		sb.append(sHour).append(",");
		sb.append(seconds).append(",");
		sb.append("1)");
		// If inserting the hour's first row throws, the row for this uid and hour is taken to
		// exist, and its time and call count are incremented instead.
		try {
			db.execute(sb.toString());
		} catch (Exception ex) {
			sb.setLength(0);
			sb.append("update xuse set xtime=xtime+").append(seconds)
					.append(",");
			sb.append("n=n+1");
			sb.append(" where uid=").append(account.getId());
			sb.append(" and hour=").append(sHour);
			db.execute(sb.toString());
		}
		// account still holds the balance from before this deduction, so subtracting seconds gives
		// the new balance: with 10 left and 12 used, the result is -2 and the reminder is sent.
		if (account.getTime() - seconds < 0) {
			String sub = "XDOC服务充值提醒";
			StringBuffer body = new StringBuffer("您的账户时长已经用完，请及时充值！\n");
			body.append(getMailFooter());
			sendNotice(account.getMail(), sub, body.toString());
		}
	}

	/**
	 * Both bounds are cut to whole-hour keys and compared inclusively, newest first; offset and
	 * limit page the rows, and DATE is shown as yyyy-MM-dd HH.
	 */
	public RowSet listUsage(Date start, Date end, int offset, int limit) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from xuse where uid=");
		sb.append(account.getId());
		sb.append(" and hour>=").append(formatHourKey(start));
		sb.append(" and hour<=").append(formatHourKey(end));
		sb.append(" order by hour desc");
		List heads = new ArrayList();
		heads.add(new Field("DATE"));
		heads.add(new Field("XTIME"));
		heads.add(new Field("N"));
		final RowSet rows = new RowSet(heads);
		Database db = new Database();
		db.query(sb.toString(), offset, limit, new MapConsumer() {
			public void consume(Map mr) {
				Row r = rows.add();
				r.set("DATE", formatHour(RowConverter.toText(mr.get("hour"))));
				r.set("XTIME", mr.get("xtime"));
				r.set("N", mr.get("n"));
			}
		});
		return rows;
	}

	public RowSet listPayments(Date start, Date end, int offset, int limit) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from xpay where uid=");
		sb.append(account.getId());
		// Bounds are formatted date-time text compared with create_at, with both ends inclusive.
		sb.append(" and create_at>='").append(DateUtil.formatDateTime(start));
		sb.append("' and create_at<='").append(DateUtil.formatDateTime(end));
		sb.append("' order by create_at desc");
		List heads = new ArrayList();
		heads.add(new Field("DATE"));
		heads.add(new Field("XTIME"));
		heads.add(new Field("FEE"));
		heads.add(new Field("REMARK"));
		final RowSet rows = new RowSet(heads);
		Database db = new Database();
		db.query(sb.toString(), offset, limit, new MapConsumer() {
			public void consume(Map mr) {
				Row r = rows.add();
				r.set("DATE", mr.get("create_at"));
				r.set("XTIME", mr.get("xtime"));
				r.set("FEE", mr.get("fee"));
				r.set("REMARK", mr.get("remark"));
			}
		});
		return rows;
	}

	/**
	 * Wraps any mail failure in an unchecked exception, so callers need not declare it.
	 */
	private static void sendNotice(String mail, String subject,
			String content) {
		try {
			MailUtil.sendMail(mail, subject, content);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public Map getSummary() {
		HashMap map = new HashMap();
		// Every value is a string; admin is "true" only when isAdmin holds.
		map.put("mail", String.valueOf(account.getMail()));
		map.put("time", String.valueOf(account.getTime()));
		map.put("admin", String.valueOf(isAdmin()));
		return map;
	}

	/**
	 * Wraps s in single quotes and backslash-escapes backslash, newline, carriage return, tab and
	 * both quote kinds; for example O'Neil becomes 'O\'Neil'.
	 */
	private static String quote(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c == '\'')
				sb.append("\\\'");
			else if (c == '\"')
				sb.append("\\\"");
			else
				sb.append(c);
		}
		sb.append("'");
		return sb.toString();
	}

	private static String formatHour(String hour) {
		return DateUtil.formatDate(DateUtil.parseDate(hour, "yyyyMMddHH"),
				"yyyy-MM-dd HH");
	}

	/**
	 * Ten-digit yyyyMMddHH text, used unquoted as the numeric hour column of xuse.
	 */
	private static String formatHourKey(Date value) {
		return DateUtil.formatDate(value, "yyyyMMddHH");
	}
}
