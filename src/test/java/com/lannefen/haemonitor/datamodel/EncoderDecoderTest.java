/*
 * Checks that stored codes turn into display labels and back, and that attack, stress and custom
 * log levels report the right label resource and colour number.
 */
package com.lannefen.haemonitor.datamodel;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.lannefen.haemonitor.R;

@RunWith(RobolectricTestRunner.class)
public class EncoderDecoderTest {

	@Test
	public void storedValuesRoundTripThroughTheirLabels() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each case is the stored value, the label expected for it, and the value expected back
		// from that label. The way back need not return the input: "cGE" gives "Georgia" and then
		// "GE", while "GA" gives "Georgia (US)" and then "GA", so a US state and a country sharing
		// a code stay apart. Unknown text such as "xyz" passes through unchanged both ways.
		String[][] cases = { { "GA", "Georgia (US)", "GA" }, { "cGE", "Georgia", "GE" }, { "--", "Outside the US", "--" },
				{ "cUS", "United States", "US" }, { "cCI", "Côte d’Ivoire", "CI" },
				{ "one time", "one time", "one time" }, { "Other", "Other", "Other" },
				{ "xyz", "xyz", "xyz" } };
		for (String[] c : cases) {
			String label = EncoderDecoder.getLocalizedString(c[0], ctx);
			assertEquals(c[1], label);
			assertEquals(c[2], EncoderDecoder.getOriginalString(label, ctx));
		}
		// A null value gives null in both directions.
		assertNull(EncoderDecoder.getLocalizedString(null, ctx));
		assertNull(EncoderDecoder.getOriginalString(null, ctx));
	}

	@Test
	public void levelsGiveLabelAndColour() {
		// Each case is a level, its expected string resource and its expected colour number.
		// Attack levels 0, 5 and 10 give mild, moderate and severe with colours 3, 2 and 1. The
		// text "null" gives level_none with colour 0, while stress level 0 gives level_none with
		// colour 3.
		Object[][] cases = { { new AttackLogLevel("0"), R.string.log_attack_mild, 3 },
				{ new AttackLogLevel("5"), R.string.log_attack_moderate, 2 },
				{ new AttackLogLevel("10"), R.string.log_attack_severe, 1 },
				{ new AttackLogLevel("null"), R.string.level_none, 0 },
				{ new StressLogLevel("0"), R.string.level_none, 3 },
				{ new StressLogLevel("3"), R.string.level_low, 3 },
				{ new CustomLogLevel("6"), R.string.level_medium, 2 },
				{ new CustomLogLevel("7"), R.string.level_high, 1 } };
		for (Object[] c : cases) {
			LogLevel level = (LogLevel) c[0];
			assertEquals(c[1], level.getLocalizedStringID());
			assertEquals(c[2], level.getColor());
		}
		assertEquals("7", new CustomLogLevel("7").getFormattedNumericValue());
	}
}
