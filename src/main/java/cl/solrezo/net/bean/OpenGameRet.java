/*
 * Adds nothing to BaseRet; it only gives that result its own type name.
 */
package cl.solrezo.net.bean;

public class OpenGameRet extends BaseRet {
}
