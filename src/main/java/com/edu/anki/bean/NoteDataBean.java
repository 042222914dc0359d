/*
 * Carries per-note study status as plain strings (written answers right or wrong, marked, learned,
 * quiz and card status) plus an int count in card_correct_time. There is no constructor, so every
 * string starts null and the count starts at 0 until the matching setter runs; each getter returns
 * exactly what was last set.
 */
package com.edu.anki.bean;

public class NoteDataBean {
    public String getWrite_correct() {
        return write_correct;
    }

    public void setWrite_correct(String write_correct) {
        this.write_correct = write_correct;
    }

    public String getWrite_wrong() {
        return write_wrong;
    }

    public void setWrite_wrong(String write_wrong) {
        this.write_wrong = write_wrong;
    }

    public String getStatus_marked() {
        return status_marked;
    }

    public void setStatus_marked(String status_marked) {
        this.status_marked = status_marked;
    }

    public String getStatus_learned() {
        return status_learned;
    }

    public void setStatus_learned(String status_learned) {
        this.status_learned = status_learned;
    }

    public String getQuizlet_status() {
        return quizlet_status;
    }

    public void setQuizlet_status(String quizlet_status) {
        this.quizlet_status = quizlet_status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCard_status() {
        return card_status;
    }

    public void setCard_status(String card_status) {
        this.card_status = card_status;
    }

    public int getCard_correct_time() {
        return card_correct_time;
    }

    public void setCard_correct_time(int card_correct_time) {
        this.card_correct_time = card_correct_time;
    }

    /**
     * Fields are declared after their accessors, which has no effect in Java; each getter and
     * setter pair above works on the same-named field here.
     */
    private int card_correct_time;
    private String write_correct;
    private String write_wrong;
    private String status_marked;
    private String status_learned;
    private String quizlet_status;
    private String status;
    private String card_status;
}
