package com.lannefen.haemonitor.status;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import android.content.Context;

import com.lannefen.haemonitor.EntityStorage;
import com.lannefen.haemonitor.datamodel.CustomSymptomLogEntity;
import com.lannefen.haemonitor.datamodel.Entity;
import com.lannefen.haemonitor.datamodel.StressLogEntity;

/**
 * Computes the wellness of a range from its logs, on 0-10 with 10 best:
 * wellness = 10 - (2 * attacks + symptoms) / 3, where attacks is 10 times the attacks per day in
 * the range weighted by severity (mild 1/3, moderate 2/3, severe 1; capped at 10, so a severe
 * attack every day gives 10) and symptoms is the mean level (0-10) of the stress and custom
 * symptom logs (0 when there are none).
 */
public class StatusHandler {

	private Context context;

	public StatusHandler(Context context) {
		this.context = context;
	}

	public RangeStatus getStatusInRange(Date from, Date to) {
		EntityStorage storage = EntityStorage.getInstance(context);
		double days = Math.max(1, Math.round((to.getTime() - from.getTime()) / 86400000.0));
		HashMap<String, String> attacks = storage.getNumAttacksInRange(from, to);
		double weighted = (count(attacks, "0") + 2 * count(attacks, "5") + 3 * count(attacks, "10")) / 3.0;
		double attackScore = Math.min(10, 10 * weighted / days);

		List<Entity> stress = storage.loadLogStressInRange(from, to);
		List<Entity> symptoms = storage.loadLogCustomSymptomsInRange(from, to);
		double sum = 0;
		for (Entity e : stress)
			sum += ((StressLogEntity) e).getLevel();
		for (Entity e : symptoms)
			sum += ((CustomSymptomLogEntity) e).getLevel();
		int n = stress.size() + symptoms.size();
		double symptomScore = n > 0 ? sum / n : 0;

		RangeStatus status = new RangeStatus();
		status.setWellnessLevel(new StatusField(10 - (2 * attackScore + symptomScore) / 3));
		return status;
	}

	private static int count(HashMap<String, String> attacks, String level) {
		return attacks.get(level) != null ? Integer.parseInt(attacks.get(level)) : 0;
	}
}
