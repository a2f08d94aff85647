// Stand-in for the terminations' Termination model; the caching contract only passes it around.
package com.instabug.terminations.model;

public class Termination {
}
