/*
 * Stand-in for the search APIs (header search and search box), which can't be had here: answers from its own state.
 */
package stubs;

final class SearchApi {

	private SearchApi() {
	}

	static void register(StubServer server) {
	}
}
