/*
 * Extends MessageInfo without adding fields or methods, only a separate type name.
 */
package cl.solrezo.net.bean;

public class UpdateLoadRet extends MessageInfo {

}
