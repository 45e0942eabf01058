/*
 * Names nine cloud service kinds as fixed enum constants for switches and maps.
 */
package coldfusion.cloud;

public enum CloudServiceName {
    S3, AZURE_BLOB, SNS, SQS, SERVICE_BUS, DYNAMODB, FIRESTORE, PUBSUB, STORAGE
}
