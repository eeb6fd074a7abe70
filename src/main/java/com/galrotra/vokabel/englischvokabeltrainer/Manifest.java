/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.galrotra.vokabel.englischvokabeltrainer;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.galrotra.vokabel.englischvokabeltrainer.permission.C2D_MESSAGE";
    }
}
