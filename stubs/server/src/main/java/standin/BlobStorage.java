/*
 * Stand-in for the cloud service's blob storage side: Azurite, reached with the Azure SDK under
 * Azurite's development account.
 */
package standin;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * Hands out write URLs for new blobs and tells whether a blob has arrived.
 */
public class BlobStorage {

    /** Azurite's development account, the same on every Azurite. */
    private static final String ACCOUNT = "devstoreaccount1";
    private static final String KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    private final BlobServiceClient service;

    /**
     * @param address host:port of Azurite's blob service
     */
    public BlobStorage(String address) {
        service = new BlobServiceClientBuilder()
                .endpoint("http://" + address + "/" + ACCOUNT)
                .credential(new StorageSharedKeyCredential(ACCOUNT, KEY))
                .buildClient();
    }

    /**
     * A URL, signed for an hour, that lets its holder write one new blob of the station.
     */
    public String newWriteUrl(int stationId) {
        BlobContainerClient container = service.getBlobContainerClient("station-" + stationId);
        container.createIfNotExists();
        BlobClient blob = container.getBlobClient(UUID.randomUUID().toString());
        String sas = blob.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                new BlobSasPermission().setCreatePermission(true).setWritePermission(true)));
        return blob.getBlobUrl() + "?" + sas;
    }

    /**
     * Whether the blob that a URL of newWriteUrl names is in storage; the query is not read.
     */
    public boolean exists(String blobUrl) {
        String[] path = blobUrl.split("\\?", 2)[0].split("/");
        if (path.length < 2) {
            return false;
        }
        return service.getBlobContainerClient(path[path.length - 2]).getBlobClient(path[path.length - 1]).exists();
    }
}
