// Stand-in for the terminations' Termination model (R8-named); the caching contract only passes it around.
package com.instabug.terminations.model;

public class b_2 {
}
