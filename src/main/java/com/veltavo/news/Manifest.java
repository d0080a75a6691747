package com.veltavo.news;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2D messages, built from the package name.
         */
        public static final String C2D_MESSAGE="com.veltavo.news.permission.C2D_MESSAGE";
    }
}
