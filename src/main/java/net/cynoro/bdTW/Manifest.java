/*
 * Exposes a custom permission name as a compile-time string constant, nested under permission.
 */
package net.cynoro.bdTW;

/** Automatically generated manifest class. */ 
public final class Manifest { 
    public final static class permission { 
        public final static String C2D_MESSAGE="net.cynoro.bdTW.permission.C2D_MESSAGE"; 
    } 
}
