// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.options;

public class HeaderOption extends Option {
    public HeaderOption(String name, String value) {
        super(name, value);
    }
}
