/*
 * Stand-in for the Twitter v1 timelines, reached through the JVM HTTP proxy setting, which can't be had here: answers from its own state.
 */
package stubs;

final class TwitterApi {

	private TwitterApi() {
	}

	static void register(StubServer server) {
	}
}
