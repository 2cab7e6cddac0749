package app.network;

import app.util.PropertyTable;

/**
 * One peer's address on one transport: "phone" on the SMS page, "gate" and "uin" on the HTTP page.
 */
public class NetworkId extends PropertyTable
{
}
