/*
 * Stand-in for the push server (user/*, push/*) under /push/, which can't be had here: answers from its own state.
 */
package stubs;

final class PushApi {

	private PushApi() {
	}

	static void register(StubServer server) {
	}
}
