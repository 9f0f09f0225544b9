package com.sollavex.filemanager.t7;
public class T7x { public static void png(android.view.View v, String o) throws Exception { T7.png(v, o); } }
