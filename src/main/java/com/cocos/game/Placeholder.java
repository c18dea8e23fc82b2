/*
 * Declares an empty, final class with no fields or methods.
 */
package com.cocos.game;

final public class Placeholder {

}
