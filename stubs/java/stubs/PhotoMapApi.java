/*
 * Stand-in for the photo-map API, which can't be had here: answers from its own state.
 */
package stubs;

final class PhotoMapApi {

	private PhotoMapApi() {
	}

	static void register(StubServer server) {
	}
}
