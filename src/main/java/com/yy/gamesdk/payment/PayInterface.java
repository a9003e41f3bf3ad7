/*
 * Empty base for the objects a payment type exposes to WebView JavaScript.
 */
package com.yy.gamesdk.payment;

public abstract class PayInterface {
}
