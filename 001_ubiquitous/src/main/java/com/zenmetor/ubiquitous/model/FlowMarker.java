package com.zenmetor.ubiquitous.model;

// element type of the flow guard DirectoryConfiguration.getFlowMarkers()
interface FlowMarker {
}
