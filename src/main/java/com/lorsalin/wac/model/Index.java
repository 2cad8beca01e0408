/*
 * Wraps one int in a public mutable field, so every holder of the same Index sees updates.
 */
package com.lorsalin.wac.model;

public class Index {
    public int value;
    public Index(int val){
        value = val;
    }
}
