/*
 * Declares an empty public class Chat with no fields or methods.
 */
package com.easemob.chat;

public class Chat {

}
