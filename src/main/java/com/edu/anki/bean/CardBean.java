/*
 * Holds the state of one quiz card: the wrapped Card, its front and back text, a numeric type, the
 * expected and chosen answers and whether they matched. Only the Card is set at construction; the
 * rest stay at Java defaults (0, null, false) until a caller fills them through the setters.
 */
package com.edu.anki.bean;

import com.edu.libanki.Card;

public class CardBean {
    private int type;
    private String front;
    private String back;
    private String correctChoice;
    private String yourChoice;
    private boolean isCorrect;
    private Card card;

    public CardBean(Card card) {
        this.card = card;
    }

    public String getBack() {
        return back;
    }

    public Card getCard() {
        return card;
    }

    public String getCorrectChoice() {
        return correctChoice;
    }

    public String getFront() {
        return front;
    }

    public int getType() {
        return type;
    }

    public String getYourChoice() {
        return yourChoice;
    }

    public void setBack(String back) {
        this.back = back;
    }
    public void setCard(Card card) {
        this.card = card;
    }
    /**
     * Writes the isCorrect field, which isCorrect() reads back.
     */
    public void setCorrect(boolean correct) {
        isCorrect = correct;
    }
    public void setCorrectChoice(String correctChoice) {
        this.correctChoice = correctChoice;
    }

    public void setFront(String front) {
        this.front = front;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setYourChoice(String yourChoice) {
        this.yourChoice = yourChoice;
    }

    public boolean isCorrect() {
        return isCorrect;
    }
}
