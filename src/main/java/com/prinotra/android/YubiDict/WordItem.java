package com.prinotra.android.YubiDict;

import java.io.Serializable;

/**
 * A value of WordStore.wordItems, saved with the store.
 */
public final class WordItem implements Serializable
{
}
