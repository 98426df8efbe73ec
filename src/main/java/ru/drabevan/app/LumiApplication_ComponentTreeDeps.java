/*
 * Empty class with no members, state or behavior of its own.
 */
package ru.drabevan.app;

public final class LumiApplication_ComponentTreeDeps {
}
