package pl.solrivo.containerserver.landevice;

/** Base class for NAS */
abstract public class GenericNAS extends GenericLanDevice {}
