/*
 * Declares an empty public class JGAP with no members.
 */
package net.os10000.bldsys.lib_jgap;

public class JGAP
{
}
