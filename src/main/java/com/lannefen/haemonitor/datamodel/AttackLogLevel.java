/*
 * Maps an attack level to a label and colour using cut-offs at 5 and 10 instead of the base bands:
 * below 5 is mild and green (3), 5-9 is moderate and yellow (2), and 10 or more is severe and red
 * (1). Unlike the base, 0 reads as mild, while null still gives none and no dot.
 */
package com.lannefen.haemonitor.datamodel;

import com.lannefen.haemonitor.R;

/**
 * An attack severity: 0 mild (green), 5 moderate (yellow), 10 severe (red).
 */
public class AttackLogLevel extends LogLevel {

	public AttackLogLevel(String value) {
		super(value);
	}

	@Override
	public int getLocalizedStringID() {
		if (value == null)
			return R.string.level_none;
		if (value < 5)
			return R.string.log_attack_mild;
		if (value < 10)
			return R.string.log_attack_moderate;
		return R.string.log_attack_severe;
	}

	@Override
	public int getColor() {
		if (value == null)
			return 0;
		if (value < 5)
			return 3;
		if (value < 10)
			return 2;
		return 1;
	}
}
