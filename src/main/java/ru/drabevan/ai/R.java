package ru.drabevan.ai;

public final class R {
    private R() {}
}
