/*
 * Empty abstract base for Section implementations; it adds no state or behaviour.
 */
package com.priterel.pages;

public abstract class AbstractSection implements Section {
}
