/*
 * Declares an empty public class API with no members.
 */
package net.os10000.bldsys.lib_jdom;

@SuppressWarnings ( { "OK" } )
public class API
{
}
