/*
 * Package-private share of a party as numerator and denominator, set to split by default.
 */
package com.elrelio.nrlais.model;

public class PartyShare {
    String uid;
    int shareNum;
    int shareDenum;
    boolean split=true;
}
