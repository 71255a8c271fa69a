CREATE TABLE event (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    tsCreated BIGINT NOT NULL,
    type VARCHAR(32) NOT NULL,
    username VARCHAR(1024) NOT NULL
);

CREATE INDEX event_tsCreated ON event (tsCreated);
CREATE INDEX event_type_tsCreated ON event (type, tsCreated);
