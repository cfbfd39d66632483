/*
 * Stand-in for the point API (users, users/{id}/..., date) and the citizen-delivery APIs, which can't be had here: answers from its own state.
 */
package stubs;

final class PointApi {

	private PointApi() {
	}

	static void register(StubServer server) {
	}
}
