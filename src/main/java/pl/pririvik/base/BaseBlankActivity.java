/*
 * Declares an empty subclass that inherits BaseRawActivity's behaviour unchanged.
 */
package pl.pririvik.base;

public class BaseBlankActivity extends BaseRawActivity {

}
