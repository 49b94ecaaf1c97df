/*
 * Holds a single static build flag, product, which starts true.
 */
package jp.co.valrozo.trepwin;

/**
 * Build configuration.
 */
class ConfigP {
	static boolean product = true;
}
