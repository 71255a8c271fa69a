/*
 * Holds seven public, mutable Level fields, each starting at Level.NONE, with no checks on
 * assignment.
 */
package com.zenmetor.ubiquitous.ldap;

public class LevelSettings {
    public Level level1 = Level.NONE;
    public Level level2 = Level.NONE;
    public Level level3 = Level.NONE;
    public Level level4 = Level.NONE;
    public Level level5 = Level.NONE;
    public Level level6 = Level.NONE;
    public Level level7 = Level.NONE;
}
