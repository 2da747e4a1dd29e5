package ru.minevo.core;

public final class R {
    private R() {}
}
