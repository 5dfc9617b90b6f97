package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClsUtilTest {
	@Test
	void hasLibFindsLibrariesOnTheClassPathAndCheckLibReportsAbsentOnes() {
		assertTrue(ClsUtil.hasLib("mail"));
		assertTrue(ClsUtil.hasLib("jfreechart"));
		assertTrue(ClsUtil.hasLib("poi") && ClsUtil.hasLib("itext") && ClsUtil.hasLib("batik"));
		assertFalse(ClsUtil.hasLib("rsyntax"));
		assertFalse(ClsUtil.hasLib("unknown"));
		HgException e = assertThrows(HgException.class, () -> ClsUtil.checkLib("icepdf"));
		assertEquals(LocaleSettings.getString("doc.LibraryNotFound", "icepdf.jar"), e.getMessage());
	}
}
