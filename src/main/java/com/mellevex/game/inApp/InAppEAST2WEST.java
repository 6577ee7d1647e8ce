/*
 * Adds nothing to InAppBase and inherits all of its behavior unchanged.
 */
package com.mellevex.game.inApp;

public class InAppEAST2WEST extends InAppBase{

}
