/*
 * Pins the myfunctions helpers to fixed inputs and exact outputs: delimited-list edits, date
 * parsing and formatting in GMT+6:30, numeric checks and rounded division, mobile typing and
 * grouping, and code typing plus MD5. Each test only calls static methods and shares no state with
 * the others.
 */
package com.pridator.www;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules of myfunctions the jobs rest on: lists, Myanmar time, numbers, mobiles, codes. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    /**
     * Myanmar time is UTC+6:30; it turns the expected local times into epoch seconds.
     */
    private static final ZoneOffset MYANMAR = ZoneOffset.ofHoursMinutes(6, 30);

    @Test
    public void delimitedListsWorkOnWholeItems() {
        assertEquals("|a|", myfunctions.BothAdd("a", "|"));
        // Matching is by whole item: "2" is not found in "12|3", although it is a substring.
        assertFalse(myfunctions.AbsInstr("12|3", "2", "|"));
        assertTrue(myfunctions.AbsInstr("12|3", "12", "|"));
        assertTrue(myfunctions.AbsInstr("12|3", "3", "|"));
        // AbsMove drops every copy of a whole item, so "ab" survives removing "b".
        assertEquals("b", myfunctions.AbsMove("a|a|a|b", "a", "|"));
        assertEquals("ab", myfunctions.AbsMove("ab|b", "b", "|"));
        // AbsAdd never duplicates: an item already present moves to the front when the flag is
        // true and to the end when it is false.
        assertEquals("b|a|c", myfunctions.AbsAdd("a|b|c", "b", "|", true));
        assertEquals("a|c|b", myfunctions.AbsAdd("a|b|c", "b", "|", false));
        assertEquals("x", myfunctions.AbsAdd("", "x", "|", true));
        // Repeated delimiters collapse to one and leading or trailing ones are dropped, so a list
        // of only delimiters becomes empty.
        assertEquals("a|b", myfunctions.MoveDuoYu("|a|||b|", "|"));
        assertEquals("", myfunctions.MoveDuoYu("||", "|"));
        // Replacement repeats until no match is left: one pass over "|x|x|" gives "|x|" because
        // matches cannot overlap, and the next pass gives "|".
        assertEquals("|", myfunctions.MyReplaceAll("|x|x|", "|x|", "|"));
        assertEquals("0925000001", myfunctions.OnlyKeep("09-250 000 01", "0123456789"));
        assertEquals("b", myfunctions.GetMidStr("a[b]c", "[", "]"));
        // GetMidStr gives an empty string when either marker is missing.
        assertEquals("", myfunctions.GetMidStr("ab]c", "[", "]"));
        assertEquals("", myfunctions.GetMidStr("a[bc", "[", "]"));
        assertEquals("7", myfunctions.GetXmlValue("<sta>0</sta><uid>7</uid>", "uid"));
        assertEquals("", myfunctions.GetXmlValue("<sta>0</sta>", "uid"));
        // Pipe, tab, CR and LF are each flagged, the characters that stored lists and records here
        // are split on; commas, dots and spaces pass.
        for (String danger : new String[] {"a|b", "a\tb", "a\rb", "a\nb"}) {
            assertTrue(danger, myfunctions.IncludeDanger(danger, 0));
        }
        assertFalse(myfunctions.IncludeDanger("Aung Ko, No. 12", 0));
    }

    @Test
    public void datesAndTimesAreInMyanmarTime() {
        // GetNow is read as a local time and converted with +6:30; landing within two seconds of
        // the clock proves the zone is applied.
        long now = LocalDateTime.parse(myfunctions.GetNow("yyyy-MM-dd'T'HH:mm:ss", "GMT+6:30")).toEpochSecond(MYANMAR);
        assertTrue(Math.abs(now - Instant.now().getEpochSecond()) <= 2);
        // Epoch second zero shows as 06:30 on 1970-01-01, the same instant in GMT+6:30.
        assertEquals("1970-01-01 06:30:00", myfunctions.SecondToFormat(0));
        assertEquals("06:30", myfunctions.SecondToFormat(0, "HH:mm"));
        // 2024-01-01T00:00Z is 1704067200, and subtracting 23400 seconds (6h30m) gives Myanmar
        // midnight, 1704043800; slashes are accepted as date separators.
        assertEquals(1704043800L, myfunctions.KuanSecond("2024/01/01 00:00:00"));
        // Impossible dates and non-dates give -1 instead of throwing.
        assertEquals(-1L, myfunctions.KuanSecond("2024-02-30 00:00:00"));
        assertEquals(-1L, myfunctions.KuanSecond("soon"));
        assertTrue(myfunctions.IsDate("2024-02-29 23:59:59"));
        // Parsing is strict: 2023 has no Feb 29, and without a format only the full date-and-time
        // form passes.
        assertFalse(myfunctions.IsDate("2023-02-29 00:00:00"));
        assertFalse(myfunctions.IsDate("2024-12-01"));
        assertTrue(myfunctions.IsDate("2024-12-01", "yyyy-MM-dd"));
        assertFalse(myfunctions.IsDate("2024-13-01", "yyyy-MM-dd"));
        assertEquals(1704043800000L, myfunctions.StrToDate("2024-01-01 00:00:00").getTime());
        // With a third argument, the fallback text is parsed when the first value fails; without
        // it the result is null.
        assertEquals(1704043800000L, myfunctions.StrToDate("bad", "yyyy-MM-dd", "2024-01-01").getTime());
        assertNull(myfunctions.StrToDate("bad", "yyyy-MM-dd"));
        // Jan 31 plus one month clamps to the last day of February in a leap year, and December
        // rolls into the next year.
        assertEquals("2024-02-29", myfunctions.NextMonth("2024-01-31", "yyyy-MM-dd"));
        assertEquals("2025-01-15", myfunctions.NextMonth("2024-12-15", "yyyy-MM-dd"));
        assertEquals("2024-02-29", myfunctions.MonthEndDay("2024-02-10", "yyyy-MM-dd"));
        assertEquals("2023-02-28", myfunctions.MonthEndDay("2023-02-10", "yyyy-MM-dd"));
        // Output is yyyy-MM-dd for every input format tried, including yyyy-MM.
        assertEquals("2024-04-30", myfunctions.MonthEndDay("2024-04-30 23:59:59", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2024-12-31", myfunctions.MonthEndDay("2024-12", "yyyy-MM"));
        // The arguments are value, output format, input format; the lenient y-M-d input is
        // zero-padded on output.
        assertEquals("2024-03-05", myfunctions.FormatDate("2024-3-5", "yyyy-MM-dd", "y-M-d"));
        // On a parse failure the fourth argument is returned; with only three arguments, the
        // current date in Myanmar time is formatted instead.
        assertEquals("none", myfunctions.FormatDate("2024/03/05", "yyyy", "yyyy-MM-dd", "none"));
        assertEquals(String.valueOf(Year.now(MYANMAR).getValue()), myfunctions.FormatDate("x", "yyyy", "yyyy-MM-dd"));
    }

    @Test
    public void numbersAreCheckedAndDividedExactly() {
        // Signs, a leading dot and leading zeros are accepted; exponents, spaces, empty text,
        // group commas and units are not.
        for (String number : new String[] {"12", "-3.50", "+5", ".5", "007"}) {
            assertTrue(number, myfunctions.IsNumeric(number));
        }
        for (String text : new String[] {"1E3", " 5", "", "abc", "1,000", "5 MMK"}) {
            assertFalse(text, myfunctions.IsNumeric(text));
        }
        // Results round half up away from zero: 1/8 = 0.125 gives 0.13, and -0.125 gives -0.13.
        assertEquals(0.67, myfunctions.JavaDivide("2", "3", 2), 0);
        assertEquals(0.13, myfunctions.JavaDivide("1", "8", 2), 0);
        assertEquals(-0.13, myfunctions.JavaDivide("-1", "8", 2), 0);
        // Division by zero throws rather than returning infinity.
        assertThrows(ArithmeticException.class, () -> myfunctions.JavaDivide("10", "0", 2));
        // The Myanmar digits U+1041, U+1049, U+1048, U+1040 and U+1045 become 1, 9, 8, 0 and 5;
        // other characters stay as they are.
        assertEquals("1980 Ks5", myfunctions.MmNumToAlb("\u1041\u1049\u1048\u1040 Ks\u1045"));
    }

    @Test
    public void mobilesAreTypedByOperatorPrefixAndGrouped() {
        // Each pair is a mobile and its expected type. The type depends on both prefix and length,
        // so 09790000002 is 2 but the one-digit-shorter 0979000000 is 0. Separators are ignored,
        // and numbers that are too short or too long give 0.
        String[][] types = {{"09-250 000 01", "1"}, {"0935000000", "5"}, {"0945000000", "1"}, {"0955000000", "1"},
            {"0965000000", "4"}, {"09730000", "1"}, {"09790000002", "2"}, {"0979000000", "0"}, {"0990123456", "1"},
            {"0991123456", "1"}, {"09990000004", "3"}, {"0999000000", "0"}, {"0985000000", "1"}, {"01712345", "1"},
            {"0912345678", "0"}, {"0925000", "0"}, {"092500000012", "0"}};
        for (String[] type : types) {
            assertEquals(type[0], Integer.parseInt(type[1]), myfunctions.MyanmarWhoisMob(type[0]));
        }
        // After spaces are dropped, the digits are regrouped as three, four, then the rest;
        // shorter numbers keep only the groups they fill.
        assertEquals("092 5000 0001", myfunctions.FormatMobile("09 250 000 001"));
        assertEquals("091 2345 67", myfunctions.FormatMobile("091234567"));
        assertEquals("092 5000", myfunctions.FormatMobile("0925000"));
        assertEquals("092", myfunctions.FormatMobile("092"));
    }

    @Test
    public void codesAreTypedAndHashed() {
        // Extensions match regardless of case. tel links give 3, a web address with no file gives
        // -1, and any other scheme gives 0.
        assertEquals(1, myfunctions.GetCodeType("http://localhost/App.APK"));
        assertEquals(1, myfunctions.GetCodeType("setup.exe"));
        assertEquals(2, myfunctions.GetCodeType("http://localhost/list.pdf"));
        assertEquals(2, myfunctions.GetCodeType("notes.txt"));
        assertEquals(3, myfunctions.GetCodeType("tel:09250000001"));
        assertEquals(-1, myfunctions.GetCodeType("HTTPS://localhost/"));
        assertEquals(0, myfunctions.GetCodeType("cityskyinfo:100000006"));
        // Digests come out as 32 lowercase hex characters; the last case hashes non-ASCII text.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", myfunctions.GetMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", myfunctions.GetMD5("abc"));
        assertEquals("b8c978c9d07c48dab6efce9188b5a35d", myfunctions.GetMD5("\u1019"));
    }
}
