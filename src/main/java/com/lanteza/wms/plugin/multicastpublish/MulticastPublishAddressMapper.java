package com.lanteza.wms.plugin.multicastpublish;

/**
 * The multicast publish address mapper's name: VerimatrixStreamToResourceMapper logs map file errors under it.
 * No file of the server uses a member of it.
 */
public class MulticastPublishAddressMapper
{
}
