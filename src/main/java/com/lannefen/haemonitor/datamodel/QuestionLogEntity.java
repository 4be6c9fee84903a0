/*
 * Holds a question for the doctor, with its answer, date and state, under log type "question".
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * A row of hae_question: a question for the doctor, in state "pending" or "answered".
 */
public class QuestionLogEntity extends LogEntity {

	private static final long serialVersionUID = 1L;

	private String question;
	private String answer;
	private Date date;
	/**
	 * Accepts any string; nothing here limits it to "pending" or "answered".
	 */
	private String state;

	public QuestionLogEntity(EntityKey entityKey) {
		super(entityKey, "question");
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
