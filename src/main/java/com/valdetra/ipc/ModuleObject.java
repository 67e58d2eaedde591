/*
 * Carries a get result: IRemoteModule copies these three arrays into and out of a reply parcel in
 * int, float, string order, and a null array crosses as null.
 */
package com.valdetra.ipc;

/**
 * Plain holder for reply arrays. Any array no constructor fills stays null; the constructors build
 * one-element arrays.
 */
public class ModuleObject {
    public int[] ints;
    public float[] flts;
    public String[] strs;

    public ModuleObject() {
    }

    public ModuleObject(String text) {
        this.strs = new String[]{text};
    }

    public ModuleObject(int number) {
        this.ints = new int[]{number};
    }

    public ModuleObject(int number, String text) {
        this.ints = new int[]{number};
        this.strs = new String[]{text};
    }
}
