/*
 * Wraps one int in a public mutable field, so every holder of the same Position sees updates.
 */
package com.lorsalin.wac.model;

public class Position {
    public int position;

    public Position(int pos){
        position = pos;
    }
}
